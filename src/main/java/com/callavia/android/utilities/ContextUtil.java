package com.callavia.android.utilities;

/** The app's context helper, handed to the onboarding view model. */
public class ContextUtil {
}
