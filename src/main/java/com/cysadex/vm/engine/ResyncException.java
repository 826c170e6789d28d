package com.cysadex.vm.engine;

/**
 * The MWI interpreter has noticed missing events and has told the caller
 * that a sync is required.  This exception allows the caller to catch this
 * in a try.
 */
class ResyncException extends Exception
{
}
