// Working replacement of the serialization library for galriria (written from the mod's calls).
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function10;
import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function5;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * One field of a record codec (its map codec and the getter that reads it from the record), and
 * the builder that groups fields and names the constructor:
 * {@code RecordCodecBuilder.create(inst -> inst.group(A.fieldOf("a").forGetter(R::a), ...).apply(inst, R::new))}.
 * Decoding reads the fields in order and fails at the first bad one.
 */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    /** The record's codec: every field into and out of one map, the constructor over the decoded values. */
    private static <O> RecordCodecBuilder<O, O> record(Function<Object[], O> constructor, RecordCodecBuilder<O, ?>[] fields) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                Object[] values = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    DataResult<?> r = fields[i].codec.decode(ops, input);
                    // The first field that fails ends decoding with its error, while DFU's record
                    // codec goes on through every field and joins all their error messages.
                    if (!r.isSuccess()) return r.map(v -> null);
                    values[i] = r.getOrThrow();
                }
                return DataResult.success(constructor.apply(values));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix) {
                for (RecordCodecBuilder<O, ?> field : fields) {
                    DataResult<Map<String, T>> r = field.encodeFrom(input, ops, prefix);
                    if (!r.isSuccess()) return r;
                }
                return DataResult.success(prefix);
            }
        };
        return new RecordCodecBuilder<>(Function.identity(), codec);
    }

    private <T> DataResult<Map<String, T>> encodeFrom(O record, DynamicOps<T> ops, Map<String, T> prefix) {
        return codec.encode(getter.apply(record), ops, prefix);
    }

    /** What the builder function receives: it groups the fields. */
    public static final class Instance<O> {
        private Instance() {
        }

        /**
         * Only 2, 3, 5 and 10 fields can be grouped here, while DFU's Instance.group has overloads
         * for every count from 1 to 16.
         */
        public <F1, F2> P2<O, F1, F2> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2) {
            return new P2<>(f1, f2);
        }

        public <F1, F2, F3> P3<O, F1, F2, F3> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3) {
            return new P3<>(f1, f2, f3);
        }

        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5) {
            return new P5<>(f1, f2, f3, f4, f5);
        }

        public <F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> group(
                RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4,
                RecordCodecBuilder<O, F5> f5, RecordCodecBuilder<O, F6> f6,
                RecordCodecBuilder<O, F7> f7, RecordCodecBuilder<O, F8> f8,
                RecordCodecBuilder<O, F9> f9, RecordCodecBuilder<O, F10> f10) {
            return new P10<>(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10);
        }
    }

    /** 2 grouped fields, waiting for the constructor. */
    public static final class P2<O, F1, F2> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        private P2(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        /**
         * instance goes unused here, while DFU's apply builds the record through that instance's
         * applicative.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> constructor) {
            return record(v -> constructor.apply(
                    (F1) v[0], (F2) v[1]), fields);
        }
    }

    /** 3 grouped fields, waiting for the constructor. */
    public static final class P3<O, F1, F2, F3> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        private P3(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<F1, F2, F3, O> constructor) {
            return record(v -> constructor.apply(
                    (F1) v[0], (F2) v[1], (F3) v[2]), fields);
        }
    }

    /** 5 grouped fields, waiting for the constructor. */
    public static final class P5<O, F1, F2, F3, F4, F5> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        private P5(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> constructor) {
            return record(v -> constructor.apply(
                    (F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4]), fields);
        }
    }

    /** 10 grouped fields, waiting for the constructor. */
    public static final class P10<O, F1, F2, F3, F4, F5, F6, F7, F8, F9, F10> {
        private final RecordCodecBuilder<O, ?>[] fields;

        @SafeVarargs
        private P10(RecordCodecBuilder<O, ?>... fields) {
            this.fields = fields;
        }

        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function10<F1, F2, F3, F4, F5, F6, F7, F8, F9, F10, O> constructor) {
            return record(v -> constructor.apply(
                    (F1) v[0], (F2) v[1], (F3) v[2], (F4) v[3], (F5) v[4], (F6) v[5], (F7) v[6],
                    (F8) v[7], (F9) v[8], (F10) v[9]), fields);
        }
    }
}
