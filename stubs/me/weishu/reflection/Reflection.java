/*
 * Stand-in for the library that lifts Android's hidden-API restrictions, which no registry here
 * serves. Nothing restricts reflection on this host, so there is nothing to lift.
 */
package me.weishu.reflection;

import android.content.Context;

public class Reflection {

    public static void unseal(Context context) {
    }
}
