/*
 * Turns a span function that takes an item into one that takes an index: it looks up items at that
 * index and passes it to span along with the grid scope.
 */
package com.selsarel.dungeon.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ItemSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {

      return span(scope, items[index])
  }
}
