/*
 * Empty span type; NoCopySpan marks it to be left out when spanned text is copied.
 */
package cn.soldalix.groups.util;

import android.text.NoCopySpan;

final class NoCopyMarker implements NoCopySpan {
}
