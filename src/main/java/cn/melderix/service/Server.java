/*
 * Starts the business-system listener as soon as a Server is constructed. It builds one MINA NIO
 * acceptor, adds a UTF-8 line codec so every line of up to 1024 * 1024 characters arrives as one
 * String, hands the decoded lines to ServerHandler and binds port 7090. The acceptor is kept in a
 * static field, so every instance shares it.
 */
package cn.melderix.service;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Server {

    private static Logger log = LoggerFactory.getLogger(Server.class);

    /**
     * Reassigned by every constructor call, so a second Server replaces the acceptor the first one
     * stored.
     */
    public static SocketAcceptor acceptor;


    private final int port = 7090;

    public Server() {
        acceptor = new NioSocketAcceptor();
        // Lets the port be bound again right after a restart while old sockets are still closing.
        acceptor.setReuseAddress(true); // 设置端口重用
        //设置过滤器
        DefaultIoFilterChainBuilder chain = acceptor.getFilterChain();
        TextLineCodecFactory lineCodec = new TextLineCodecFactory(Charset.forName("UTF-8"));
        lineCodec.setDecoderMaxLineLength(1024 * 1024);
        lineCodec.setEncoderMaxLineLength(1024 * 1024);

        ProtocolCodecFilter filter = new ProtocolCodecFilter(lineCodec);

        chain.addLast("objectFilter", filter);

        acceptor.setHandler(new ServerHandler());//设置监听
        // After 30 seconds with nothing read, MINA calls ServerHandler.sessionIdle, which runs the
        // heartbeat counter.
        acceptor.getSessionConfig().setIdleTime(IdleStatus.READER_IDLE, 30);
        log.info("[业务服务器]:{}\t时间:{}", port, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        try {
            // Binding inside the constructor means the service listens once construction returns.
            // If binding fails, the error is logged, the acceptor is disposed and no exception
            // reaches the caller.
            acceptor.bind(new InetSocketAddress(this.port));
        } catch (IOException e) {
            log.error("启动服务异常:", e);
            acceptor.dispose();
        }
    }


}
