/*
 * Stand-in for the Mentor Graphics Install Toolkit: the one name of the basic dialog templates that
 * MSI_Director uses, the property that holds the selections a dialog's iterations made.
 */
package com.mentor.install.toolkit.customdialogs.templates.basic_templates;

public class BasicDialogsCodelet {

	public static final String TK_ITERATIONS_SELECTIONS = "tk.iterations.selections";
}
