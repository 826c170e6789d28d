/*
 * Integer column whose definition references another table, with rows deleted when the referenced
 * row is deleted.
 */
package com.cysadex.vm.engine;

class ForeignKey extends IntDBColumn {
	
	private String mReferencedTable;
	
	ForeignKey(String name, String mReferencedTable) {
		super(name);
		this.mReferencedTable = mReferencedTable;
	}
	
	@Override
	protected void qualify(StringBuilder result) {
		super.qualify(result);
		result.append(" REFERENCES ").append(mReferencedTable).append(" ON DELETE CASCADE");
	}
}
