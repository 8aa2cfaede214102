/*
 * A content-type function that ignores its item and always returns null.
 */
package com.selsarel.dungeon.ui

object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
