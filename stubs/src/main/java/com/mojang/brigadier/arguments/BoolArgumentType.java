// Working replacement of the brigadier command library for galriria (written from the mod's calls).
package com.mojang.brigadier.arguments;

public class BoolArgumentType {
}
