/*
 * Converts genre data between JSON and an in-memory tree of categories, sub-categories and genres,
 * and loads the saved genre list and word files. loadGenreListFile reads genrelist_origin.bin from
 * the app directory and undoes its byte XOR. fetchGenreList then parses the result with
 * parseCategories and getRecommendPath. The three parsers each walk one level, under the keys
 * "category", "sub_category" and "genre", and toCategoryJson with genreToJson writes the same
 * shape back. A missing required key makes the parsers throw JSONException.
 */
package com.taltero.mobile.core.mivitia;

import android.content.Context;

import app.mivitia.WordList;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class GenreJsonCodec {
    /**
     * Any IOException or NoSuchAlgorithmException is rethrown as IllegalStateException, which
     * fetchGenreList reports as status 26.
     */
    public static String loadGenreListFile(Context context) {
        try {
            File file = new File(GenrePaths.getAppDir(context), "genrelist_origin.bin");
            FileInputStream fileInputStream = new FileInputStream(file);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] singleByte = new byte[1];
            // The buffer size comes from the file length taken before reading, and each byte read
            // goes into the next slot.
            int length = (int) file.length();
            byte[] fileData = new byte[length];
            int i = 0;
            while (fileInputStream.read(singleByte) != -1) {
                outputStream.write(singleByte);
                fileData[i] = singleByte[0];
                i++;
            }
            fileInputStream.close();
            // Decode the file by XOR with the first 16 bytes of the digest
            byte[] digest = MessageDigest.getInstance("").digest("".getBytes(StandardCharsets.UTF_8));
            byte[] decrypted = new byte[length];
            // Key bytes repeat every 16 positions: bytes 0 and 16 both use digest[0], and byte 17
            // uses digest[1].
            for (int j = 0; j < length; j++) {
                decrypted[j] = (byte) (fileData[j] ^ digest[j % 16]);
            }
            // The decoded bytes are read as UTF-8 JSON text.
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException();
        }
    }

    /**
     * Inverse of parseCategories: one object per category holding its name and a "sub_category"
     * array, where each entry holds a name and a "genre" array, all under a root "category" key.
     */
    public static JSONObject toCategoryJson(ArrayList<GenreRecord> categories) throws JSONException {
        JSONObject root = new JSONObject();
        JSONArray categoryArray = new JSONArray();

        for (GenreRecord category : categories) {
            JSONObject categoryObj = new JSONObject();
            categoryObj.put("name", category.name);

            JSONArray subCatArray = new JSONArray();
            for (GenreSubCategory subCategory : (ArrayList<GenreSubCategory>) category.items) {
                JSONObject subCatObj = new JSONObject();
                subCatObj.put("name", subCategory.name);

                JSONArray genreArray = new JSONArray();
                for (Genre genre : (ArrayList<Genre>) subCategory.genres) {
                    genreArray.put(genreToJson(genre));
                }

                subCatObj.put("genre", genreArray);
                subCatArray.put(subCatObj);
            }

            categoryObj.put("sub_category", subCatArray);
            categoryArray.put(categoryObj);
        }

        root.put("category", categoryArray);
        return root;
    }

    public static JSONObject genreToJson(Genre genre) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("path", genre.path);
        json.put("", genre.id);
        json.put("name", genre.name);
        json.put("url", genre.url);
        json.put("date_created", genre.dateCreated);
        json.put("date_modified", genre.dateModified);
        // Written as 1 or 0; parseGenres reads only 1 as true, so any other number comes back
        // false.
        json.put("for_premium", genre.forPremium ? 1 : 0);
        json.put("state", genre.state.label);
        return json;
    }

    /**
     * Returns categories in array order; an empty "category" array gives an empty list.
     */
    public static ArrayList<GenreRecord> parseCategories(JSONObject json) throws JSONException {
        JSONArray categoryArray = json.getJSONArray("category");
        ArrayList<GenreRecord> categories = new ArrayList<>();

        for (int i = 0; i < categoryArray.length(); i++) {
            JSONObject categoryObj = categoryArray.getJSONObject(i);
            String name = categoryObj.getString("name");
            ArrayList<GenreSubCategory> subCategories = parseSubCategories(categoryObj.getJSONArray("sub_category"));
            categories.add(new GenreRecord(name, subCategories));
        }

        return categories;
    }

    public static ArrayList<GenreSubCategory> parseSubCategories(JSONArray subCategoryArray) throws JSONException {
        ArrayList<GenreSubCategory> result = new ArrayList<>();

        for (int i = 0; i < subCategoryArray.length(); i++) {
            JSONObject subCatObj = subCategoryArray.getJSONObject(i);
            String name = subCatObj.getString("name");
            ArrayList<Genre> genres = parseGenres(subCatObj.getJSONArray("genre"));
            result.add(new GenreSubCategory(name, genres));
        }

        return result;
    }

    public static ArrayList<Genre> parseGenres(JSONArray genreArray) throws JSONException {
        ArrayList<Genre> genres = new ArrayList<>();

        for (int i = 0; i < genreArray.length(); i++) {
            JSONObject genreObj = genreArray.getJSONObject(i);
            String path = genreObj.getString("path");
            int id = genreObj.getInt("");
            String name = genreObj.getString("name");
            String url = genreObj.getString("url");
            String dateCreated = genreObj.getString("date_created");
            String dateModified = genreObj.getString("date_modified");
            int forPremiumInt = genreObj.getInt("for_premium");
            GenreState state = GenreState.None;
            // isNull is true both for a JSON null and for a missing key, so either case leaves the
            // state as None.
            if (!genreObj.isNull("state")) {
                state = GenreState.fromName(genreObj.getString("state"));
            }
            Genre genre = new Genre(id, name, path, url, forPremiumInt == 1, false, dateCreated, dateModified, null, state);
            genres.add(genre);
        }

        return genres;
    }

    /**
     * Throws JSONException when "recommend" or its "path" is absent, so a list without them fails
     * as a whole.
     */
    public static String getRecommendPath(JSONObject json) throws JSONException {
        JSONObject recommendObj = json.getJSONObject("recommend");
        return recommendObj.getString("path");
    }

    public static WordList parseWordFile(String filePath) throws IOException, JSONException {
        File file = new File(filePath);
        StringBuilder jsonBuilder = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

        String line;
        // Lines are joined without their line breaks, which JSON parsing does not need between
        // tokens.
        while ((line = reader.readLine()) != null) {
            jsonBuilder.append(line);
        }

        String jsonContent = jsonBuilder.toString();
        JSONObject jsonObj = new JSONObject(jsonContent);

        String type = jsonObj.getString("");
        String version = jsonObj.getString("");
        List<WordEntry> words = new ArrayList<>();
        JSONArray wordArray = jsonObj.getJSONArray("words");

        for (int i = 0; i < wordArray.length(); i++) {
            JSONObject wordObj = wordArray.getJSONObject(i);
            String yomi = wordObj.getString("");
            String word = wordObj.getString("");
            // WordEntry takes the word first and the reading second.
            words.add(new WordEntry(word, yomi));
        }

        // date_modified is required at the top level, as is the words array.
        String dateModified = jsonObj.getString("date_modified");
        return new WordList(type, version, words, dateModified);
    }
}
