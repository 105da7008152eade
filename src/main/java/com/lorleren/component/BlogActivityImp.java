/*
 * Lets a host supply its article save key, task id and typed BlogAdapter.
 */
package com.lorleren.component;

public interface BlogActivityImp<T extends BlogAdapter> {
	
	String getArticleSaveKey();
	
	int getArticleTaskId();
	
	T getArticleAdapter();

}
