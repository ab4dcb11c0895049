/*
 * Inflates the instruction layout once BaseActivity's onCreate has set the application and
 * settings fields.
 */
package com.cydazo.onetplay;

import android.os.Bundle;

/**
 * Shows how to play.
 */
public class InstructionActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instruction);
	}
}
