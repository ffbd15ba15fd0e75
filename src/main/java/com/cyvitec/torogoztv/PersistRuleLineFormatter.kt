/*
 * Renders one rule as its key, a tab, then its values joined by commas, e.g. "a\tx,y".
 */
package com.cyvitec.torogoztv

object PersistRuleLineFormatter : (Map.Entry<String, Set<String>>) -> CharSequence {
    override fun invoke(e: Map.Entry<String, Set<String>>): CharSequence =
        "${e.key}\t${e.value.joinToString(",")}"
}
