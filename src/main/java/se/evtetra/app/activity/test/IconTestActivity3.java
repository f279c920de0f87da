/*
 * Inherits all StartActivity behaviour unchanged and declares no members of its own.
 */
package se.evtetra.app.activity.test;

import se.evtetra.app.activity.StartActivity;

public class IconTestActivity3 extends StartActivity {}
