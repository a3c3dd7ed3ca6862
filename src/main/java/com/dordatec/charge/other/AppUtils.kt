/*
 * Declares a singleton object that has no members.
 */
package com.dordatec.charge.other

object AppUtils {

}
