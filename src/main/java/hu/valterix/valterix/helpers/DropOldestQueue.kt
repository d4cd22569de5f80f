/*
 * Keeps at most capacity items in insertion order and drops the oldest on overflow, and a capacity
 * of zero or less throws.
 */
package hu.valterix.valterix.helpers

import java.util.LinkedList

class DropOldestQueue<T> {
    private val capacity: Int
    private val list: LinkedList<T> = LinkedList()

    constructor(capacity: Int) {
        this.capacity = capacity
        if (capacity <= 0) {
            throw Exception("Capacity must be > 0")
        }
    }

    fun add(item: T): Boolean {
        // With capacity 2, adding a, b, c removes a and leaves b, c.
        if (list.size >= capacity) {
            list.removeFirst()
        }
        return list.add(item)
    }

    fun contains(item: T): Boolean {
        return list.contains(item)
    }

    fun clear() {
        list.clear()
    }
}
