package com.galvivo.example

import android.os.Looper
import com.galvivo.Configuration
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.protocol.UrlManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** Starts the SDK as a game app would, under Robolectric: `mvn test -Dtest=RunExample`. */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    @Test fun run() {
        val server = StandInServer().start()
        server.provision.metadata.put("notice", "welcome")
        // the mirror setting maps the hosts of the zone that hive_config.xml names
        println("[example] zone from hive_config.xml: ${Configuration.zone}")
        UrlManager.setMirrorUrl(server.mirror())
        println("[example] stand-in server on port ${server.port}; Google base module: ${HiveModuleManager.getHiveModule(GoogleBase::class.java.name)}")
        val game = Robolectric.buildActivity(ExampleGameActivity::class.java).setup()
        repeat(50) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        game.pause().stop().destroy()
        server.stop()
    }
}
