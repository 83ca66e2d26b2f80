/*
 * Tests the promo kit, cache, targets and bitmap loader against a local HTTP server on a free
 * port, under Robolectric. Every server response waits on a latch. A test can therefore stack
 * observers on a pending download before calling countDown, and tests that never release the latch
 * still get answers after ten seconds. The application context is set as the context service
 * before each test, so device filters read the Robolectric configuration.
 */
package com.velvovik.adapters.promo

import android.graphics.Bitmap
import com.sun.net.httpserver.HttpServer
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.RequiredFieldException
import com.velvovik.plugin.flutter.CASFlutterContext
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PromoCacheTest {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val gate = CountDownLatch(1)
    private val video = "video bytes".toByteArray()

    @Before
    fun setUp() {
        ServiceLocator.contextService = CASFlutterContext(RuntimeEnvironment.getApplication())
        server.createContext("/") { exchange ->
            gate.await(10, TimeUnit.SECONDS)
            val body = when (exchange.requestURI.path) {
                "/v.mp4" -> video
                "/t.png" -> png(4)
                else -> null
            }
            // Unknown paths answer 404 with length -1, meaning no body; HttpURLConnection then
            // throws FileNotFoundException when the body is read.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Gives a kit whose video and texture urls are served above, while its icon and preview urls
     * stay unset.
     */
    private fun servedCache(alias: String) = PromoCache(PromoKit(alias, videoUrl = url("/v.mp4"), textureUrl = url("/t.png")))

    private fun png(size: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    private class Recorder : LoadObserver {
        val results = LinkedBlockingQueue<String>()
        // A StringBuffer because messages can arrive from download threads as well as the test
        // thread.
        val logs = StringBuffer()
        override fun info(message: String) { logs.append(message) }
        override fun warning(message: String) { logs.append(message) }
        override fun onLoadResult(target: CacheTarget, code: Int, error: String?) {
            results.add("${target.type} $code $error")
        }
        // Waits up to ten seconds for the next result and returns null on timeout.
        fun next(): String? = results.poll(10, TimeUnit.SECONDS)
    }

    @Test
    fun parseKitAcceptsShortKeysAndRefusesMissingFields() {
        // Empty settings return the shared default kit instance itself.
        assertSame(PromoKit.getDefault(), PromoKit.parseKit(MediationInfo("")))
        // Short keys: b alias, c suffix, f title, h video url, p frequency, l languages.
        val kit = PromoKit.parseKit(MediationInfo("""{"b":"app","c":"+1","f":"Play","h":"v.mp4","p":5,"l":["en"]}"""))
        assertEquals("app+1 Play v.mp4 5", "${kit.alias}${kit.suffix} ${kit.title} ${kit.videoUrl} ${kit.frequency}")
        // With the device language in the list, the parsed kit keeps no language list.
        assertNull(kit.languages)
        // A missing b or an empty f must each throw RequiredFieldException; reaching the
        // AssertionError means parsing wrongly succeeded.
        for (settings in listOf("""{"f":"Play"}""", """{"b":"app","f":""}""")) {
            try {
                PromoKit.parseKit(MediationInfo(settings))
                throw AssertionError(settings)
            } catch (expected: RequiredFieldException) {
            }
        }
        val error = runCatching { PromoKit.parseKit(MediationInfo("""{"b":"app","f":"Play","l":["xx"]}""")) }
        // A language list without the default locale's language fails with this message.
        assertEquals("Creative doesn't support ${Locale.getDefault().language} language", error.exceptionOrNull()?.message)
    }

    @Test
    fun kitGivesAssetUrlsAndPlainTitle() {
        val kit = PromoKit("app", iconUrl = "i", textureUrl = "t", videoUrl = "v", previewUrl = "p", title = "<b>Big</b> &amp; bold")
        // Each single type bit maps to its url, while 3, a combination of bits, gives null.
        assertEquals(listOf("i", "t", "v", "p", null), listOf(1, 2, 4, 8, 3).map { kit.getAssetUrl(it) })
        // Tags are removed and the entity is decoded; a kit with no title gives an empty string.
        assertEquals("Big & bold", kit.getPlainTitle())
        assertEquals("", PromoKit("app").getPlainTitle())
    }

    @Test
    fun cacheAppliesKitAndKeepsState() {
        val cache = PromoCache(PromoKit("p3", "+0", title = "One", videoUrl = "v"))
        assertEquals("One", cache.title)
        cache.impressionCaps[0] = 5
        // Without needsUpdate, a kit with the same alias is ignored.
        cache.applyKit(PromoKit("p3", title = "Two"))
        assertEquals("One", cache.title)
        cache.needsUpdate = true
        cache.applyKit(PromoKit("p3", title = "Two"))
        assertEquals("Two", cache.title)
        // Within the ttl window the impression caps are kept.
        assertEquals(5.toShort(), cache.impressionCaps[0])

        val video = cache.getOrCreateTarget(4)
        video.file!!.writeText("content")
        // After the file is written, updateState(0) marks the video target ready.
        cache.updateState(0)
        assertTrue(cache.isTargetReady(4))
        // resetCache(-2) marks the cache installed and deletes the cached files.
        cache.resetCache(-2)
        assertTrue(cache.isInstalled())
        assertFalse(video.file!!.exists())
        cache.needsUpdate = true
        // Reapplying the cache's own values keeps the installed state.
        cache.applyKit(cache)
        assertTrue(cache.isInstalled())

        // deleteExpired drops all targets and the video url but keeps the alias.
        cache.deleteExpired()
        assertTrue(cache.targets.isEmpty())
        assertNull(cache.videoUrl)
        assertEquals("p3", cache.alias)
        // Resetting an emptied cache recreates only the icon target, type 1.
        cache.resetCache(-2)
        assertEquals(listOf(1), cache.targets.map { it.type })
    }

    @Test
    fun checkCacheAppliesFiltersAndValidatesContent() {
        val cache = PromoCache(PromoKit("p4", frequency = 2))
        // Frequency 2 allows tablets only, and the default Robolectric device is a phone, so the
        // code is 6.
        assertEquals(6, cache.checkCache(4, false).code)
        // 1 or 8 means phone and landscape, while the device is still in portrait.
        cache.frequency = 1 or 8
        assertEquals("Orientation not supported", cache.checkCache(4, false).message)
        // The same portrait device passes with code 1 for mask 1 or 2, so the orientation message
        // came from the video mask 4.
        assertEquals(1, cache.checkCache(1 or 2, false).code)
        // In landscape, mask 4 passes and the status carries the cache itself.
        RuntimeEnvironment.setQualifiers("+land")
        assertSame(cache, cache.checkCache(4, false).cache)

        cache.getOrCreateTarget(1)
        val video = cache.getOrCreateTarget(4)
        // With the second argument true, a target whose file is missing reports Not ready.
        assertEquals("Video Not ready", cache.checkCache(4, true).message)
        video.file!!.writeText("content")
        // With false, the icon target, which has no file, does not keep the check from code 1.
        assertEquals(1, cache.checkCache(1 or 4, false).code)
        // An invalid state gives code 3 and a message naming the failing target.
        video.state = -1
        val status = cache.checkCache(1 or 4, false)
        assertEquals(3, status.code)
        assertTrue(status.message, status.message.contains("Video Invalid"))
        cache.resetCache(-2)
        assertEquals("Already installed", cache.checkCache(1, false).message)
    }

    @Test
    fun addTargetObserverDownloadsIntoCache() {
        val cache = servedCache("p5")
        val first = Recorder()
        val second = Recorder()
        // The gate keeps this first download pending, so the second observer joins the queue and
        // the cache logs that the video is still loading.
        cache.addTargetObserver(4, first)
        cache.addTargetObserver(4, second)
        assertTrue(second.logs.contains("still loading"))
        // Releasing the gate finishes the download, and both queued observers hear success.
        gate.countDown()
        assertEquals("4 1 null", first.next())
        assertEquals("4 1 null", second.next())
        assertArrayEquals(video, cache.findTarget(4)!!.file!!.readBytes())
        assertTrue(cache.isTargetReady(4))
        cache.addTargetObserver(2, first)
        assertEquals("2 1 null", first.next())
        assertEquals(1, cache.checkCache(2 or 4, true).code)
        // A target that is already ready answers at once, without a new download.
        cache.addTargetObserver(4, first)
        assertEquals("4 1 null", first.next())

        cache.addTargetObserver(8, first)
        // With no preview url, the observer gets code -1 and this text.
        assertEquals("8 -1 Cache path is NULL", first.next())
        cache.addTargetObserver(1, first)
        // With no icon url, the icon fails the same way.
        assertEquals("1 -1 Not supported cache Icon", first.next())
        cache.iconUrl = url("/i.png")
        cache.addTargetObserver(1, first)
        // Right after the failed icon attempt, a quick retry is refused with code 5.
        assertEquals("1 5 Request cannot be so often. Please wait.", first.next())

        val missing = PromoCache(PromoKit("p5missing", videoUrl = url("/none.mp4")))
        missing.addTargetObserver(4, first)
        // The 404 surfaces as FileNotFoundException, and the file written for it is removed.
        assertTrue(first.next()!!.startsWith("4 -1 java.io.FileNotFoundException"))
        assertFalse(missing.findTarget(4)!!.file!!.exists())
    }

    @Test
    fun bitmapLoaderKeepsOneBitmap() {
        val cache = PromoCache(PromoKit("p6"))
        val target = cache.getOrCreateTarget(2)
        val loader = BitmapCacheLoader()
        val logger = Recorder()
        // There is no file yet, so there is nothing to decode.
        assertNull(loader.loadContent(target, logger))
        target.file!!.writeBytes(png(2))
        val bitmap = loader.loadContent(target, logger) as Bitmap
        assertEquals(2, bitmap.width)
        // A second load returns the same decoded bitmap instance.
        assertSame(bitmap, loader.loadContent(target, logger))
        // With state 1, setContent replaces the held bitmap with one decoded from the new bytes:
        // width 2 becomes 3.
        target.state = 1
        loader.setContent(target, png(3))
        assertEquals(3, (loader.loadContent(target, logger) as Bitmap).width)
        // deleteCache removes the file, resets state to 0 and drops the bitmap.
        loader.deleteCache(target)
        assertFalse(target.file!!.exists())
        assertEquals(0, target.state)
        assertNull(loader.loadContent(target, logger))
    }

    @Test
    fun unsubscribedObserversAreNotTold() {
        val cache = servedCache("p7")
        val first = Recorder()
        val second = Recorder()
        cache.addTargetObserver(4, first)
        cache.addTargetObserver(2, second)
        cache.addTargetObserver(4, second)
        // isFullyLoaded is false while observers wait on pending downloads.
        assertFalse(cache.isFullyLoaded())
        cache.unsubscribe(4, first)
        cache.unsubscribeAll(second)
        // Once every observer has unsubscribed, it reports true even though the gate still holds
        // both downloads.
        assertTrue(cache.isFullyLoaded())
        gate.countDown()
        val deadline = System.currentTimeMillis() + 10_000
        // No observer will signal completion, so readiness is polled every 20 ms for up to ten
        // seconds.
        while (!(cache.isTargetReady(2) && cache.isTargetReady(4)) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(cache.isTargetReady(4))
        // Neither recorder heard a result after unsubscribing.
        assertTrue(first.results.isEmpty() && second.results.isEmpty())
        val video = cache.findTarget(4)!!
        // unload deletes the file and clears the ready state.
        video.unload()
        assertFalse(video.file!!.exists())
        assertFalse(video.isReady)
    }
}
