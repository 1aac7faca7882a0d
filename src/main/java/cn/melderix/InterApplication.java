/*
 * Starts the Spring context first, so the device handler's bean lookups run against a running
 * context, then starts the device socket server and Server on their own threads so neither startup
 * holds up main.
 */
package cn.melderix;

import cn.melderix.device.Device;
import cn.melderix.service.Server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class InterApplication {

    private static Logger log= LoggerFactory.getLogger(InterApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(InterApplication.class, args);
        new Thread(()->  new Device()).start();
        new Thread(()->  new Server()).start();
    }
}
