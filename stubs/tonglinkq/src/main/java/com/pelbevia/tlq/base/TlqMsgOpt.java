/* Stand-in for TongLinkQ's TlqMsgOpt: the options of a put or get, the queue's name and the kind of
   operation (0 publish, 3/4 synchronous publish, 5/6 subscribe or unsubscribe). */
package com.pelbevia.tlq.base;

public class TlqMsgOpt {
    public String QueName;
    public int OperateType;
}
