/*
 * A preference fragment whose onCreatePreferences adds nothing, so its preference screen stays
 * empty.
 */
package com.mivorio.dev601399.app1014738;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat
{

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
    }

}
