package com.example;

import bratania.android.lockpattern.LockPatternActivity;

/**
 * The lock pattern screen with a look of its own: its theme is set in the manifest.
 */
public class CustomLockPatternActivity extends LockPatternActivity {
}
