// Stand-in for FastScroll's FastScroller: only the section indexer interface an adapter implements to
// give the bubble text for a position.
package com.l4digital.fastscroll;

public class FastScroller {

    public interface SectionIndexer {
        String getSectionText(int position);
    }
}
