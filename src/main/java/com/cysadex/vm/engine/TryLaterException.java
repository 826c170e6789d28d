/*
 * Checked exception with no fields; it sits outside VVMException, so it carries no message ID.
 */
package com.cysadex.vm.engine;

class TryLaterException extends Exception
{
}
