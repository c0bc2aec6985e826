/*
 * Spring Boot calls run once the application has started, passing the command-line arguments; this
 * runner ignores them and only logs a startup message.
 */
package uml.tech.bigdata.servicepointinfocache.runner;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

@Component
public class AppRunner implements CommandLineRunner{
	Log log = LogFactory.get();
	@Override
	public void run(String... args) throws Exception {
		log.info("启动成功");
	}
}
