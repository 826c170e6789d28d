/*
 * Checked TryLaterException subtype with no members of its own, told apart only by its type.
 */
package com.cysadex.vm.engine;

class ResyncTryLaterException extends TryLaterException
{
}
