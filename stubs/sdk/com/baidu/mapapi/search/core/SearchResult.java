// Stand-in for the Baidu search SDK (com.baidu.mapapi.search.core.SearchResult): the outcome
// shared by all search results.
package com.baidu.mapapi.search.core;

public class SearchResult {
}
