/*
 * Holds a Message together with an OutputStream, both set once in the constructor and returned
 * unchanged by the two getters; RequestProcessor.processRequest takes it as its argument.
 */
package intuitive.audit;

import intuitive.msg.Message;

import java.io.OutputStream;

public class ReporterRequest
{
    OutputStream outputStream;
    Message message;

    public ReporterRequest(OutputStream inOutputStream, Message inMessage) {
        outputStream = inOutputStream;
        message = inMessage;
    }

    public Message message() {
        return message;
    }

    public OutputStream outputStream() {
        return outputStream;
    }

}
