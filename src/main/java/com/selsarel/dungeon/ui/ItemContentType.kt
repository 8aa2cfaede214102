/*
 * Turns an index into contentType applied to the item at that index of items.
 */
package com.selsarel.dungeon.ui

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {

      return contentType(items[index])
  }
}
