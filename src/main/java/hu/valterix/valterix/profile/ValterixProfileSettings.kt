/*
 * Declares an Activity subclass with no overrides, using Activity's default behaviour.
 */
package hu.valterix.valterix.profile

import android.app.Activity

class ValterixProfileSettings : Activity()
