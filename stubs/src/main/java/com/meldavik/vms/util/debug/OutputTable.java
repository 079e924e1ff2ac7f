// Stand-in for the maker's vms utility library (com.meldavik.vms.util.debug), written from its callers.
package com.meldavik.vms.util.debug;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * A text table for the console: a title, a header row and rows of values, each column as wide as
 * its widest cell.
 */
public class OutputTable
{
   private final String header;
   private final List<String> columns;
   private final List<List<String>> rows = new ArrayList<>();

   private OutputTable(String header, List<String> columns)
   {
      this.header = header;
      this.columns = columns;
   }

   public synchronized void addRow(Object... values)
   {
      rows.add(Arrays.stream(values).map(String::valueOf).collect(Collectors.toList()));
   }

   /**
    * Hands each line of the table to the consumer.
    */
   public synchronized void print(Consumer<String> out)
   {
      int[] widths = new int[columns.size()];
      for (int i = 0; i < widths.length; i++)
      {
         widths[i] = columns.get(i).length();
         for (List<String> row : rows)
         {
            if (i < row.size())
            {
               widths[i] = Math.max(widths[i], row.get(i).length());
            }
         }
      }
      if (header != null)
      {
         out.accept(header);
      }
      out.accept(line(columns, widths));
      out.accept(Arrays.stream(widths).mapToObj(w -> "-".repeat(w)).collect(Collectors.joining("-+-")));
      rows.forEach(row -> out.accept(line(row, widths)));
   }

   private static String line(List<String> cells, int[] widths)
   {
      List<String> padded = new ArrayList<>();
      for (int i = 0; i < widths.length; i++)
      {
         String cell = i < cells.size() ? cells.get(i) : "";
         padded.add(cell + " ".repeat(widths[i] - cell.length()));
      }
      return String.join(" | ", padded);
   }

   public static class Builder
   {
      private String header;
      private final List<String> columns = new ArrayList<>();

      public Builder header(String header)
      {
         this.header = header;
         return this;
      }

      public Builder column(String name)
      {
         columns.add(name);
         return this;
      }

      public OutputTable build()
      {
         return new OutputTable(header, List.copyOf(columns));
      }
   }
}
