// Replacement of Nachos' Chip (com.hootsuite.nachos.chip), which no registry serves: a chip of a
// NachoTextView, as CreateShareFragment reads it.
package com.hootsuite.nachos.chip

interface Chip {
    val text: CharSequence
}
