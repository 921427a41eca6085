/*
 * Keeps a local list of OCR library records (id, name, version, download URL, md5, pre_name) as
 * JSON under the key orc_lib_list in SpiritStorageConfig.ocrInfoFile. loadLibList reads the whole
 * file. upsertLib and removeLib each load the list, change it in memory and rewrite the entire
 * file through saveLibList. containsLibId and isOutdated only query a list the caller has already
 * loaded. Records are matched by numeric id alone.
 */
package com.veltevio.spirit.orclib;

import com.veltevio.spirit.agreement.SpiritStorageConfig;
import com.veltevio.spirit.helper.FileChooserUtils;
import com.veltevio.spirit.proto.ProductMessage;
import com.veltevio.spirit.util.FileUtils;
import com.veltevio.spirit.util.VersionComparator;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OCR库
 */
public class OrcLib
{
    /**
     * The key that every lookup, update and removal compares against.
     */
    private int id;
    private String version;
    private String name;
    private String md5;
    private String preName;
    private String downloadUrl;

    public OrcLib()
    {

    }

    public int getId()
    {
        return id;
    }

    /**
     * Each setter returns this, so a record can be filled in one chain, as loadLibList and
     * upsertLib do.
     */
    public OrcLib setId(int id)
    {
        this.id = id;
        return this;
    }

    public String getVersion()
    {
        return version;
    }

    public OrcLib setVersion(String version)
    {
        this.version = version;
        return this;
    }

    public String getName()
    {
        return name;
    }

    public OrcLib setName(String name)
    {
        this.name = name;
        return this;
    }

    public String getMd5()
    {
        return md5;
    }

    public OrcLib setMd5(String md5)
    {
        this.md5 = md5;
        return this;
    }

    public String getDownloadUrl()
    {
        return downloadUrl;
    }

    public OrcLib setDownloadUrl(String downloadUrl)
    {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public String getPreName()
    {
        return preName;
    }

    public OrcLib setPreName(String preName)
    {
        this.preName = preName;
        return this;
    }

    public static ArrayList<OrcLib> loadLibList()
    {

        // Returns an empty list, never null, when the file is missing or its top level cannot be
        // parsed.
        if (!FileUtils.exists(SpiritStorageConfig.ocrInfoFile))
            return new ArrayList<OrcLib>();
        JSONObject json;
        try
        {
            ArrayList<OrcLib> retList = new ArrayList<OrcLib>();
            json = new JSONObject(FileUtils.readFile(SpiritStorageConfig.ocrInfoFile, "utf-8").toString());
            JSONArray jsonArray = json.getJSONArray("orc_lib_list");
            for (int i = 0; i < jsonArray.length(); ++i)
            {
                // An entry missing any of the six keys, or holding one of the wrong type, is
                // dropped on its own while the others load. For example, three entries where the
                // second lacks md5 give a two-item list.
                try
                {
                    OrcLib lib = new OrcLib();
                    JSONObject objJson = (JSONObject) jsonArray.get(i);
                    lib.setId(objJson.getInt("id"))
                            .setName(objJson.getString("name"))
                            .setVersion(objJson.getString("version"))
                            .setDownloadUrl(objJson.getString("downloadUrl"))
                            .setMd5(objJson.getString("md5"))
                            .setPreName(objJson.getString("pre_name"));
                    retList.add(lib);
                }
                catch (Exception e)
                {
                }
            }
            return retList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return new ArrayList<OrcLib>();

    }

    public static void upsertLib(ProductMessage.ProductSummary ocrInfo)
    {
        // Every record with a matching id is overwritten, since the loop does not stop at the
        // first match; otherwise a new record is appended. Either way the whole list is then
        // rewritten.
        ArrayList<OrcLib> libs = loadLibList();
        boolean exist = false;
        for (int index = 0; index < libs.size(); ++index)
        {
            if (libs.get(index)
                        .getId() == ocrInfo.getId())
            {
                exist = true;
                libs.get(index)
                        .setMd5(ocrInfo.getMd5())
                        .setDownloadUrl(ocrInfo.getDownloadUrl())
                        .setVersion(ocrInfo.getVersion())
                        .setName(ocrInfo.getName())
                        .setPreName(ocrInfo.getPreName());
            }
        }
        if (!exist)
        {
            libs.add(new OrcLib().setId(ocrInfo.getId())
                                     .setName(ocrInfo.getName())
                                     .setVersion(ocrInfo.getVersion())
                                     .setDownloadUrl(ocrInfo.getDownloadUrl())
                                     .setMd5(ocrInfo.getMd5())
                                     .setPreName(ocrInfo.getPreName()));
        }
        saveLibList(libs);
    }

    public static void saveLibList(ArrayList<OrcLib> libs)
    {
        // The old file is deleted before the full list is written. A record whose serialization
        // throws is skipped and the rest are still written.
        FileChooserUtils.delete(SpiritStorageConfig.ocrInfoFile);
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < libs.size(); ++i)
        {
            try
            {
                JSONObject objJson = new JSONObject();
                // JSONObject.put with a null value removes the key, so a record with, say, a null
                // name is saved without "name" and dropped by the next loadLibList.
                objJson.put("id", libs.get(i)
                                         .getId());
                objJson.put("name", libs.get(i)
                                           .getName());
                objJson.put("version", libs.get(i)
                                              .getVersion());
                objJson.put("downloadUrl", libs.get(i)
                                                  .getDownloadUrl());
                objJson.put("md5", libs.get(i)
                                          .getMd5());
                objJson.put("pre_name", libs.get(i)
                                               .getPreName());
                jsonArray.put(objJson);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            json.put("orc_lib_list", jsonArray);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        FileChooserUtils.write(json.toString(), new File(SpiritStorageConfig.ocrInfoFile), "utf-8");
    }

    /**
     * Linear scan by id; an empty list gives false.
     */
    public static boolean containsLibId(ArrayList<OrcLib> libs, int libId)
    {
        for (int index = 0; index < libs.size(); ++index)
        {
            if (libs.get(index)
                    .getId() == libId)
                return true;
        }
        return false;
    }

    public static boolean isOutdated(ArrayList<OrcLib> libs, int libId, String localVersion)
    {
        for (int index = 0; index < libs.size(); ++index)
        {
            if (libs.get(index)
                    .getId() == libId)
            {
                // True only when a record with libId has a version for which
                // VersionComparator.compare(stored, localVersion) returns exactly -1; any other
                // result, or no matching id, gives false.
                if (VersionComparator.compare(libs.get(index)
                                            .getVersion(), localVersion) == -1)
                    return true;
            }
        }
        return false;
    }

    public static void removeLib(OrcLib lib)
    {
        // Only the first record with the same id is removed. The file is rewritten even when
        // nothing matched, which also drops any entries that loadLibList had skipped.
        ArrayList<OrcLib> libs = loadLibList();
        int removeIndex = -1;
        for (int i = 0; i < libs.size(); i++)
        {
            if (libs.get(i)
                        .getId() == lib.getId())
            {
                removeIndex = i;
                break;
            }
        }
        if (removeIndex >= 0)
        {
            libs.remove(removeIndex);
        }
        saveLibList(libs);
    }

}
