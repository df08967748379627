package sun.nio.ch;

import java.io.IOException;
import java.nio.channels.spi.AbstractSelector;

/**
 * Supplies selectors that use the POLLNVAL-tolerant QnxSelectorImpl instead of the plain poll
 * selector.
 */
public class QnxSelectorProvider extends PollSelectorProvider {
    @Override
    public AbstractSelector openSelector() throws IOException {
        return new QnxSelectorImpl(this);
    }
}
