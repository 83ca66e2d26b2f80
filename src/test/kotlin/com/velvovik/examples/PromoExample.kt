/*
 * Runs the promo flow end to end: it parses settings into a kit, wraps the kit in a cache,
 * subscribes one observer to the icon and the video, prints both results, then checks the cache
 * with readiness required. The local server answers any png path with an 8 by 8 image and every
 * other path with 1024 bytes, so both downloads get a body.
 */
package com.velvovik.examples

import com.sun.net.httpserver.HttpServer
import com.velvovik.adapters.promo.CacheTarget
import com.velvovik.adapters.promo.LoadObserver
import com.velvovik.adapters.promo.PromoCache
import com.velvovik.adapters.promo.PromoKit
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.MediationInfo
import com.velvovik.plugin.flutter.CASFlutterContext
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The library's example: parses a kit, loads its icon and video from a local server, and prints
 * what the observer hears and what checkCache says. Run: mvn -q test -Dtest=PromoExample
 */
@RunWith(RobolectricTestRunner::class)
class PromoExample {

    @Test
    fun run() {
        // checkCache reads device configuration through this service, so it is set before any
        // cache work.
        ServiceLocator.contextService = CASFlutterContext(RuntimeEnvironment.getApplication())
        val icon = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith(".png")) icon else ByteArray(1024) { it.toByte() }
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val host = "127.0.0.1:${server.address.port}"
        // b, c and f give alias, suffix and title as in the unit test, h is the video url, and d
        // points at the png.
        val settings = """{"b":"example","c":"+0","f":"<b>Try</b> the game","d":"http://$host/icon.png","h":"http://$host/video.mp4"}"""
        val cache = PromoCache(PromoKit.parseKit(MediationInfo(settings)))
        // getPlainTitle strips the tags, so this prints Try the game.
        println("Kit ${cache.alias}: ${cache.getPlainTitle()}")

        val results = LinkedBlockingQueue<String>()
        val observer = object : LoadObserver {
            override fun info(message: String) = println("info: $message")
            override fun warning(message: String) = println("warning: $message")
            override fun onLoadResult(target: CacheTarget, code: Int, error: String?) {
                results.add("${target.name} loaded with code $code ${error ?: ""} into ${target.file}")
            }
        }
        cache.addTargetObserver(1, observer)
        cache.addTargetObserver(4, observer)
        // The two downloads run separately, so their results may print in either order; if ten
        // seconds pass with no result, null is printed.
        repeat(2) { println(results.poll(10, TimeUnit.SECONDS)) }
        val status = cache.checkCache(1 or 4, true)
        println("checkCache: code ${status.code} ${status.message}")
        server.stop(0)
    }
}
