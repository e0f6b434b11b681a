/*
 * Spring configuration for a demo executor. It builds a SlickJobSpringExecutor from system
 * properties with fallback defaults and registers a bean whose annotated method serves the
 * "demoJobHandler" handler. main runs this configuration as a standalone process, and
 * SlickJobTestBase builds the same configuration inside the test JVM.
 */
package example;

import com.gartenix.slickjob.common.ReturnT;
import com.gartenix.slickjob.core.executor.handler.annotation.SlickJob;
import com.gartenix.slickjob.core.executor.impl.SlickJobSpringExecutor;
import com.gartenix.slickjob.core.executor.log.JobLogger;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 示例执行器，设置取自系统属性：slick.job.appName、slick.job.accessToken（应用的 appSecret）、
 * slick.job.zkServer、slick.job.port、slick.job.logPath
 */
public class ExampleExecutor {

    @Configuration
    public static class Config {

        @Bean
        public SlickJobSpringExecutor slickJobSpringExecutor() {
            SlickJobSpringExecutor executor = new SlickJobSpringExecutor();
            executor.setAppName(System.getProperty("slick.job.appName", "demo-app"));
            // There is no default here, so an unset access token or log path is passed on as null.
            executor.setAccessToken(System.getProperty("slick.job.accessToken"));
            executor.setZkServer(System.getProperty("slick.job.zkServer", "localhost:2181"));
            // Integer.getInteger falls back to 9999 when the property is missing or not a valid
            // integer.
            executor.setPort(Integer.getInteger("slick.job.port", 9999));
            executor.setLogPath(System.getProperty("slick.job.logPath"));
            return executor;
        }

        @Bean
        public DemoJob demoJob() {
            return new DemoJob();
        }
    }

    public static class DemoJob {

        @SlickJob("demoJobHandler")
        public ReturnT<String> demoJobHandler(String param) {
            JobLogger.log("demoJobHandler, param:" + param);
            // The message echoes the parameter, so param "world" returns "hello world" with the
            // success code.
            return new ReturnT<String>(ReturnT.SUCCESS_CODE, "hello " + param);
        }
    }

    public static void main(String[] args) {
        // The shutdown hook closes the context, and with it the executor bean, when the JVM exits.
        new AnnotationConfigApplicationContext(Config.class).registerShutdownHook();
    }
}
