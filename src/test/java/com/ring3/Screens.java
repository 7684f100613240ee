/*
 * Gives the parameterized tests their package list, each name wrapped in a one-element parameter
 * array, and loads a screen class from a package and a simple name. screen() builds
 * "com.<package>.<name>", so a missing class throws ClassNotFoundException and a class that is not
 * an Activity fails in asSubclass.
 */
package com.ring3;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

// The 39 packages whose two screens the tests start, as the parameters of a parameterized test.
public class Screens {
	/**
	 * Names are used as they stand; one containing a dot just gives a deeper package path.
	 */
	private static final String[] PACKAGES = { "CyveLix", "Lorvirio", "QuabeNia", "belnerix", "brareDor", "brisaRa",
			"calleLix", "dalnoTra", "dalriMex", "evnelia.yeexm", "fenmeVel", "fenraNo", "galvoVel", "ixdeNo",
			"lanlaTec", "lanneBex", "lansaLor", "melneTo", "melnoren", "melvanex", "pelneTro", "quateRa", "renriRio",
			"rentaVel", "selbeRen", "selroTix", "solleLio", "torleNia", "tortaVan", "veldeRo", "vellaLin",
			"velleTec", "velriVik", "velveLor", "weldaVo", "wellarex", "welviza", "zalbeRia", "zalveZo" };

	public static List<Object[]> packages() {
		List<Object[]> list = new ArrayList<Object[]>();
		for (String strPackage : PACKAGES) {
			list.add(new Object[] { strPackage });
		}
		return list;
	}

	public static Class<? extends Activity> screen(String strPackage, String strName) throws ClassNotFoundException {
		return Class.forName("com." + strPackage + "." + strName).asSubclass(Activity.class);
	}
}
