/*
 * Contract for turning a SpritzText into a stream-based container and back, with canDecode used to
 * choose which codec reads a given container.
 */
package com.obnebex.engine.codec;

import com.obnebex.engine.SpritzText;

public interface SpritzTextCodec {
    SpritzTextContainer encode(SpritzText text);

    SpritzText decode(SpritzTextContainer container);

    boolean canDecode(SpritzTextContainer container);
}
