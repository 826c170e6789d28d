package com.cysadex.vm.engine;

/**
 * If the user tries to download an object that is too big to fit in the cache
 *
 */
class VVMCacheFullException extends VVMException
{

}
