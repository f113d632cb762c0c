/*
 * Read-only Map that copies any other map into a private HashMap at creation. Every Map member
 * delegates to that copy.
 */
package com.meldevio.dashcam.utils

class ImmutableMap<K, V> private constructor(private val inner: Map<K, V>) : Map<K, V>
{
    companion object
    {
        // Because the copy is a HashMap, the iteration order of a source such as a LinkedHashMap
        // is not kept.
        fun <K, V> create(inner: Map<K, V>): ImmutableMap<K, V>
        {
            // A map that is already an ImmutableMap is returned as it is instead of being copied
            // again.
            return if (inner is ImmutableMap)
            {
                inner
            }
            else
            {
                // Copy into a private map so later changes to the source don't show through
                ImmutableMap(hashMapOf(*inner.toList().toTypedArray()))
            }
        }
    }

    override val entries: Set<Map.Entry<K, V>>
        get() = inner.entries

    override val keys: Set<K>
        get() = inner.keys

    override val size: Int
        get() = inner.size

    override val values: Collection<V>
        get() = inner.values

    override fun containsKey(key: K): Boolean = inner.containsKey(key)

    override fun containsValue(value: V): Boolean = inner.containsValue(value)

    override fun get(key: K): V? = inner[key]

    override fun isEmpty(): Boolean = inner.isEmpty()
}
