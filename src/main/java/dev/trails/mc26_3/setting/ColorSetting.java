package dev.trails.mc26_3.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.Locale;

/** ARGB colour stored as "#AARRGGBB", the form the settings screen shows. */
public final class ColorSetting extends Setting<Integer> {
   public ColorSetting(String id, String name, int defaultValue) {
      super(id, name, defaultValue);
   }

   public int argb() {
      return get();
   }

   @Override
   public JsonElement toJson() {
      // Locale.ROOT keeps the digits ASCII in any default locale. %08X pads to eight digits, so
      // 0x80FF0000 writes as "#80FF0000" and a zero alpha keeps its leading zeros.
      return new JsonPrimitive(String.format(Locale.ROOT, "#%08X", argb()));
   }

   @Override
   public void fromJson(JsonElement element) {
      if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) return;
      String text = element.getAsString();
      // The "#" is optional, but six digits such as "#FF0000" fail the match below and keep the
      // current colour.
      String digits = text.startsWith("#") ? text.substring(1) : text;
      // Only eight digits are read; parsing as an unsigned long lets values above 0x7FFFFFFF cast
      // back to a negative int.
      if (digits.matches("[0-9a-fA-F]{8}")) set((int) Long.parseUnsignedLong(digits, 16));
   }
}
