/*
 * Picks the codec for a container by trying each supported codec class in a fixed order, newest
 * format first, and returning the first one whose canDecode accepts the container. Each call
 * builds fresh codec instances and either returns a match or throws, so callers never receive
 * null.
 */
package com.obnebex.engine.codec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CodecFactory {

    /**
     * Immutable list filled once in the static block; its order is the order in which getCodec
     * asks each codec's canDecode.
     */
    private static final List<Class<? extends SpritzTextCodec>> supportedCodecClasses;

    static {
        List<Class<? extends SpritzTextCodec>> tempList = new ArrayList<Class<? extends SpritzTextCodec>>(3);
        tempList.add(SpritzTextCodecV4.class);
        tempList.add(SpritzTextCodecV3.class);
        tempList.add(SpritzTextCodecV2.class);
        tempList.add(SpritzTextCodecV1.class);
        supportedCodecClasses = Collections.unmodifiableList(tempList);
    }

    public static SpritzTextCodec getCodec(SpritzTextContainer container) {
        SpritzTextCodec selected = null;
        for (int i = 0; i < supportedCodecClasses.size(); i++) {
            Class<? extends SpritzTextCodec> clazz = supportedCodecClasses.get(i);
            SpritzTextCodec codec;
            try {
                // A class that cannot be instantiated aborts the whole search rather than being
                // skipped.
                codec = clazz.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Unable to instantiate codec " + clazz.getName());
            }
            if (codec.canDecode(container)) {
                selected = codec;
                break;
            }
        }
        // Reached when no candidate accepted the container, including a container with no streams.
        if (selected == null) {
            throw new RuntimeException("Unable to find codec");
        }
        return selected;
    }

}
