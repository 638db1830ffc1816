// Unpacks each resolved AAR under target/aars/ and points its artifact at the classes.jar inside,
// so that kotlinc, javac and surefire see it with its declared scope (../shared/BUILD-NOTES.md).
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.apache.maven.artifact.handler.DefaultArtifactHandler

def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
def root = new File(project.build.directory, 'aars')
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(root, "${a.groupId}-${a.artifactId}-${a.version}")
    def classesJar = new File(dir, 'classes.jar')
    if (!classesJar.exists() || classesJar.lastModified() < a.file.lastModified()) {
        dir.deleteDir()
        def zip = new ZipFile(a.file)
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            out.bytes = zip.getInputStream(e).bytes
        }
        zip.close()
        def merged = new File(dir, 'merged.jar')
        def seen = [] as Set
        merged.withOutputStream { os ->
            def zos = new ZipOutputStream(os)
            ([classesJar] + (new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') } ?: [])).findAll { it.exists() }.each { jar ->
                def zis = new ZipInputStream(jar.newInputStream())
                for (def e = zis.nextEntry; e != null; e = zis.nextEntry) {
                    if (e.directory || !seen.add(e.name)) continue
                    zos.putNextEntry(new ZipEntry(e.name))
                    zos << zis
                    zos.closeEntry()
                }
                zis.close()
            }
            zos.close()
        }
        classesJar.delete()
        merged.renameTo(classesJar)
        // aapt 10 knows neither android:lStar (API 31) nor aapt2's <id name="x"/> shorthand.
        def res = new File(dir, 'res')
        if (res.exists()) res.eachFileRecurse { f ->
            if (!f.name.endsWith('.xml')) return
            def text = f.text
            def fixed = text.replaceAll(/<attr name="android:lStar"\s*\/>/, '')
                .replaceAll(/<item name="android:lStar">[^<]*<\/item>/, '')
                .replaceAll(/\s+android:lStar="[^"]*"/, '')
                .replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
            if (fixed != text) f.text = fixed
        }
    }
    a.file = classesJar
    a.artifactHandler = jarHandler
}
