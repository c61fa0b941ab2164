// Stand-in for DataFixerUpper's map codec; only a type here (blocks return it from codec()).
package com.mojang.serialization;

public abstract class MapCodec<A> {
}
