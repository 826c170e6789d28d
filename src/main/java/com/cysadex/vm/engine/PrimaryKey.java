/*
 * Integer column whose definition gets a SQL auto-incrementing primary-key qualifier appended.
 */
package com.cysadex.vm.engine;

class PrimaryKey extends IntDBColumn
{
    PrimaryKey(String token)
    {
        super(token);
    }
    
    @Override
    protected void qualify(StringBuilder s)
    {
        s.append(" PRIMARY KEY AUTOINCREMENT");
    }
}
