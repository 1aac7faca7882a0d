/*
 * Starts a Netty TCP server on port 7080 for devices and feeds every accepted connection into one
 * shared DeviceHandler. The constructor binds synchronously and returns once the port is bound,
 * while the event loop threads keep serving. A JVM shutdown hook releases those threads at exit.
 */
package cn.melderix.device;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Device {

    private Logger logger = LoggerFactory.getLogger(Device.class);

    private final static int PORT=7080;

    public Device(){
        // Boss accepts connections and work handles their I/O; both groups are shut down on every
        // exit path.
        EventLoopGroup boss = new NioEventLoopGroup();
        EventLoopGroup work = new NioEventLoopGroup();
        InetSocketAddress address=new InetSocketAddress(PORT);
        try {
            ServerBootstrap bootstrap = new ServerBootstrap();
            // SO_BACKLOG 1024 caps the accept queue, and pooled allocators are set for both the
            // listening socket and the accepted child channels.
            bootstrap.group(boss,work)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.SO_BACKLOG,1024)
                    .option(ChannelOption.ALLOCATOR,PooledByteBufAllocator.DEFAULT)
                    .childOption(ChannelOption.ALLOCATOR,PooledByteBufAllocator.DEFAULT)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        // one shared handler instance for all device channels
                        private DeviceHandler handler=new DeviceHandler();
                        // Adding the same handler instance to every pipeline only works because
                        // DeviceHandler is marked Sharable; Netty rejects a non-sharable handler
                        // that is added twice.
                        @Override
                        protected void initChannel(SocketChannel socketChannel){
                            ChannelPipeline pipeline = socketChannel.pipeline();
                            pipeline.addLast(handler);
                        }
                    }).bind(address).sync();
            logger.info("设备服务器启动[成功]:{}",address);
            // The hook is registered only after a successful bind.
            Runtime.getRuntime().addShutdownHook(new Thread(()->{
                        boss.shutdownGracefully();
                        work.shutdownGracefully();
                        logger.info("设备服务器关闭[成功]:{}",address);
                    }
            ));
        }catch ( Exception e){
            boss.shutdownGracefully();
            work.shutdownGracefully();
            logger.error("设备服务器启动[失败]:{}",e.getMessage());
        }
    }
}
