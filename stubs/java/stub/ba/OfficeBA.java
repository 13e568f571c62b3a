// Stand-in for the back-end server used by runs and tests: handlers of the BA class com.ebig.ba.OfficeBA
// (closing a document line) and the lookup behind the document PDF servlet.
package stub.ba;

import stub.Call;
import stub.Fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class OfficeBA {

    /** params [{}, oddtlid]; marks the reader's document line read (closed) now. */
    public static Object doFeedback(Call c) {
        String oddtlid = c.str(1);
        if (c.update("update office_document_dtl set readflag = '1', readdate = current_timestamp where oddtlid = ?",
                oddtlid) == 0) throw new Fail("没有该文档");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", "true");
        return out;
    }

    /** The document's PDF as a name inside the files folder, or "" when there is no such document. */
    public static String pdf(Connection db, String oddocid) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("select pdfpath from office_document where oddocid = ?")) {
            ps.setString(1, oddocid);
            try (ResultSet rs = ps.executeQuery()) {
                String p = rs.next() ? rs.getString(1) : null;
                return p == null ? "" : p.replaceFirst("^/+", "");
            }
        }
    }
}
