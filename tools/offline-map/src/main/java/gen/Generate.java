package gen;

import com.graphhopper.GraphHopper;
import com.graphhopper.routing.util.EncodingManager;
import com.graphhopper.util.CmdArgs;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.openstreetmap.osmosis.core.Osmosis;

/**
 * args: <town.osm> <dir = .../offlineMap552-gh> <zip>. Writes dir/offlineMap552.map and the GraphHopper graph
 * files, then the zip holding the folder, as the app unzips it into <external storage>/mobotex/.
 */
public class Generate {
    public static void main(String[] args) {
        // the 0.4.1 writer leaves a non-daemon thread pool running: exit explicitly so exec:java returns
        try { run(args); System.exit(0); } catch (Throwable t) { t.printStackTrace(); System.exit(1); }
    }

    static void run(String[] args) throws Exception {
        File osm = new File(args[0]);
        File dir = new File(args[1]);
        deleteTree(dir);
        dir.mkdirs();
        File map = new File(dir, "offlineMap552.map");

        // 1. mapsforge map file (version 3, read by mapsforge 0.6.1): osmosis piped into the mapsforge 0.4.1 writer
        Osmosis.run(new String[] {
            "-q",
            "-p", "org.mapsforge.map.writer.osmosis.MapFileWriterPluginLoader",
            "--read-xml", "file=" + osm.getAbsolutePath(), "enableDateParsing=no",
            "--mapfile-writer", "file=" + map.getAbsolutePath(),
            "bbox=55.740,37.596,55.760,37.640",
            "map-start-position=55.750,37.620", "map-start-zoom=15",
            "type=ram", "comment=Mobotown",
        });
        // stable bytes: the writer puts the write time into the header as the map date
        // (offset 36 = magic 20 + header size 4 + file version 4 + file size 8); pin it to 2016-01-01
        try (RandomAccessFile raf = new RandomAccessFile(map, "rw")) { raf.seek(36); raf.writeLong(1451606400000L); }

        // 2. GraphHopper 0.7.0 graph: car and foot, contraction hierarchies with "fastest", as forMobile().load() takes it.
        // forDesktop() (RAM store, written to files on close) gives the same file format that forMobile's MMAP store loads.
        GraphHopper gh = new GraphHopper().forDesktop();
        CmdArgs ca = new CmdArgs();
        ca.put("graph.dataaccess.segment_size", "16384"); // default 1 MiB per file
        ca.put("osmreader.osm", osm.getAbsolutePath());
        ca.put("graph.location", dir.getAbsolutePath());
        gh.init(ca);
        gh.setEncodingManager(new EncodingManager("car,foot"));
        gh.setMinNetworkSize(0, 0);   // keep every street of the tiny town
        gh.importOrLoad();
        gh.close();
        // stable bytes: GraphHopper stores import/prepare dates in 'properties'; same-length replacement
        File props = new File(dir, "properties");
        String s = new String(Files.readAllBytes(props.toPath()), StandardCharsets.ISO_8859_1)
                .replaceAll("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ", "2016-01-01T00:00:00Z");
        Files.write(props.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
        // and 'edges' header int 3 (file offset 16 + 12) holds an identity hash code that nothing reads back
        try (RandomAccessFile raf = new RandomAccessFile(new File(dir, "edges"), "rw")) { raf.seek(28); raf.writeInt(0); }

        // 3. the zip: the folder entry, then its files by name, all dated 2016-01-01
        File[] files = dir.listFiles();
        Arrays.sort(files);
        LocalDateTime date = LocalDateTime.of(2016, 1, 1, 0, 0);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args[2]))) {
            ZipEntry folder = new ZipEntry(dir.getName() + "/");
            folder.setTimeLocal(date);
            zip.putNextEntry(folder);
            for (File f : files) {
                ZipEntry e = new ZipEntry(dir.getName() + "/" + f.getName());
                e.setTimeLocal(date);
                zip.putNextEntry(e);
                zip.write(Files.readAllBytes(f.toPath()));
            }
        }
        System.out.println(new File(args[2]).getCanonicalPath() + " " + new File(args[2]).length() + " bytes");
    }

    static void deleteTree(File f) {
        File[] c = f.listFiles();
        if (c != null) for (File x : c) deleteTree(x);
        f.delete();
    }
}
