package com.cysadex.vm.engine;

/**
 * If the user is trying to download an object that doesn't exist
 *
 */
class VVMNoSuchObjectException extends VVMServerErrorException
{

}
