/*
 * Empty common base for the app's support-library fragments; adds no behaviour.
 */
package com.alritia.solareb.app.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
