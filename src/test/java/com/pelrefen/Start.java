/*
 * Builds the login screen and prints the address in ConstSet.base and the screen's visible widgets
 * as a text outline.
 */
package com.pelrefen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrefen.sf.login;
import com.pelrefen.testing.AppTest;
import com.pelrefen.util.ConstSet;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The program's start on this machine (README): starts the stand-in server on 127.0.0.1, points
 * ConstSet at it and launches the launcher screen under Robolectric, printing what it shows. Not
 * part of the test run.
 */
public class Start extends AppTest {

	@Test
	public void start() {
		login screen = Robolectric.buildActivity(login.class).setup().get();
		System.out.println("stand-in server: " + ConstSet.base);
		System.out.println("screen: " + screen.getClass().getName() + " (" + screen.getTitle() + ")");
		// Printing starts at the content view, so the window decoration is left out.
		print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
	}

	/**
	 * Walks the view tree depth first, one line per visible widget; every level is given the same
	 * indent, so the outline is flat.
	 */
	private static void print(View v, String indent) {
		// A hidden view hides its whole subtree, since its children are never visited.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Order matters: EditText and Button extend TextView and CheckBox extends Button, so the
		// more specific types are tested first.
		if (v instanceof EditText) {
			EditText e = (EditText) v;
			System.out.println(indent + "[" + e.getHint() + ": " + e.getText() + "]");
		} else if (v instanceof CheckBox) {
			CheckBox c = (CheckBox) v;
			System.out.println(indent + (c.isChecked() ? "[x] " : "[ ] ") + c.getText());
		} else if (v instanceof Button) {
			System.out.println(indent + "(" + ((Button) v).getText() + ")");
		} else if (v instanceof TextView) {
			System.out.println(indent + ((TextView) v).getText());
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				print(g.getChildAt(i), indent);
			}
		}
	}
}
