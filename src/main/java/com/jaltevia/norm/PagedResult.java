package com.jaltevia.norm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * a container holding a sub set of select query result.
 * @param <T> must be NEntity or AbstractEntity subclass
 */
public class PagedResult<T> implements Iterable<T>{
	/* page info */
	
	public int totalPage;
	
	public int currentPage;

	public int totalRowCount;

	public int currentPageRowCount;
	/* end of page info*/
	
	private List<T> innerRows = new ArrayList<T>();
	
	public Iterator<T> iterator() {
		return innerRows.iterator();
	}

	/**
	 * Null for no rows, the row itself for one, and an exception for two or more.
	 */
	public T unique(){
		if (innerRows.size() == 0)
			return null;
		
		if (innerRows.size() == 1)
			return innerRows.get(0);
		
		throw new RuntimeException("Not unique result set. rows="+innerRows.size());
	}
	
	/**
	 * return the first entity of this result set. the result can be a AbstractEntity subclass
	 * or a NEntity object.
	 * 
	 * @return a NEntity object or a AbstractEntity subclass object, or null if no objects returned.
	 */
	public T first(){
		if (innerRows.size() == 0)
			return null;
		return innerRows.get(0);
	}
	
	public void add(T m){
		innerRows.add(m);
	}
	
	public List<T> getInnerRows() {
		return innerRows;
	}

	/**
	 * Replaces the list itself, so later add calls write into the given list.
	 */
	public void setInnerRows(List<T> innerRows) {
		this.innerRows = innerRows;
	}


	public int getTotalPage() {
		return totalPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getTotalRowCount() {
		return totalRowCount;
	}

	public int getCurrentPageRowCount() {
		return currentPageRowCount;
	}

	/**
	 * Copies only the four paging counters, not the rows.
	 */
	public void setPageInfo(PagedResult other){
		this.totalPage = other.totalPage;
		this.currentPage = other.currentPage;
		this.currentPageRowCount = other.currentPageRowCount;
		this.totalRowCount = other.totalRowCount;
	}
	
}
