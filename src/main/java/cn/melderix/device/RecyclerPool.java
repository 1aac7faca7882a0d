/*
 * Provides thread-local reusable scratch objects through Netty's Recycler so reads do not allocate
 * new buffers and maps. An entity taken with RECYCLER.get() must be returned once with recycle().
 * Recycling keeps its contents as they are, so users must clear them themselves.
 */
package cn.melderix.device;

import cn.melderix.util.Inter50Util;

import com.alibaba.fastjson.JSONObject;

import io.netty.buffer.ByteBuf;
import io.netty.util.Recycler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecyclerPool {
    public static final Recycler<RecyclerEntity> RECYCLER =new Recycler<RecyclerEntity>() {
        @Override
        protected RecyclerEntity newObject(Handle<RecyclerEntity> handle) {
            return new RecyclerEntity(handle);
        }
    };
    public static class RecyclerEntity{
        private final Recycler.Handle<RecyclerEntity> handle;

        public RecyclerEntity(Recycler.Handle<RecyclerEntity> handle){
            this.handle=handle;
        }
        public void recycle() {
            handle.recycle(this);
        }
        public StringBuffer stringBuffer=new StringBuffer(256);
        public StringBuffer message=new StringBuffer(256);
        /**
         * Passes the entity's own stringBuffer to bytesToHexUpString and returns that same buffer.
         */
        public StringBuffer setBytes(ByteBuf bytes){
            Inter50Util.bytesToHexUpString(stringBuffer,bytes);
            return stringBuffer;
        }
        /**
         * Package-private so DeviceHandler can reach it; it is never cleared by recycling.
         */
        Map<String, JSONObject> directiveMap=new ConcurrentHashMap<>();
        public JSONObject jsonObject=new JSONObject();
    }


}
