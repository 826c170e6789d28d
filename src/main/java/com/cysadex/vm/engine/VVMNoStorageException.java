package com.cysadex.vm.engine;

/**
 * Thrown when there's a lack of storage space on the user's device.
 */
class VVMNoStorageException extends VVMException
{

}
