/*
 * Turns an index into key applied to the item at that index.
 */
package com.selsarel.dungeon.ui

class ItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    Function1<Int, Any> {
  override operator fun invoke(index: Int): Any {

      return key(items[index])
  }
}
