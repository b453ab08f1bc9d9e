// Stand-in for the Rong IM SDK (io.rong.imlib.model.MessageContent): the body of an IM message,
// encoded to bytes (JSON) for sending.
package io.rong.imlib.model;

public abstract class MessageContent {

	public abstract byte[] encode();
}
