package com.cysadex.vm.engine;

/**
 * Thrown when there is no phone number.
 */
class VVMNoPhoneNoException extends VVMException
{

}
