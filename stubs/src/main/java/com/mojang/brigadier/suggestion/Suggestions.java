// Working replacement of the brigadier library for galriria (written from the mod's calls).
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the word being typed. */
public record Suggestions(List<String> list) {
}
