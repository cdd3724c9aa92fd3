/*
 * Saves and restores which columns of a JavaFX TableView or TreeTableView are shown, and in what
 * order. saveColumns writes the visible column ids, in display order, as a JSON list into
 * PersonalityConfig.COMPONENT_COLUMNS under a key. setColumns reads that list back, shows only the
 * listed ids, and sorts the columns to match using columnSort.
 */
package com.dalvadex.client.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalvadex.client.config.PersonalityConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Control;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentColumnUtil {
  private static final Logger LOGGER = LoggerFactory.getLogger(ComponentColumnUtil.class);
  protected static final ObjectMapper mapper = new ObjectMapper();

  static {
    // Set once in the static block, before either method uses the shared mapper.
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  public static void setColumns(Control tableView, String key) {
    String columnStr = PersonalityConfig.COMPONENT_COLUMNS.get(key);
    // With no saved entry the columns are left untouched; JSON that fails to parse is logged and
    // also leaves them unchanged.
    if (columnStr != null) {
      List<String> visibleColumnIds;
      try {
        visibleColumnIds = mapper.readValue(columnStr, new TypeReference<List<String>>() {
        });

      } catch (JsonProcessingException e) {
        LOGGER.error("setColumns", e);
        return;
      }
      if (visibleColumnIds != null) {

        if (tableView instanceof TableView) {
          for (TableColumn<?, ?> column : ((TableView<?>) tableView).getColumns()) {
            // Visibility is decided by id membership, so any column whose id is absent from the
            // list is hidden.
            column.setVisible(visibleColumnIds.contains(column.getId()));
          }
          ((TableView<?>) tableView).getColumns().sort((o1, o2) -> columnSort(visibleColumnIds, o1.getId(), o2.getId()));

        } else if (tableView instanceof TreeTableView) {
          for (TreeTableColumn<?, ?> column : ((TreeTableView<?>) tableView).getColumns()) {
            column.setVisible(visibleColumnIds.contains(column.getId()));
          }
          ((TreeTableView<?>) tableView).getColumns().sort((o1, o2) -> columnSort(visibleColumnIds, o1.getId(), o2.getId()));
        }
      }
    }
  }

  /**
   * A comparator over positions in the saved list that puts absent ids after present ones. For the
   * list [a, b], (b, a) gives 1, (b, x) gives -1 and (x, y) gives 0.
   */
  public static int columnSort(List<String> columnSort, String o1, String o2) {
    int index_1 = columnSort.indexOf(o1);
    int index_2 = columnSort.indexOf(o2);
    if ((index_1 == -1) && (index_2 == -1)) {
      return 0;
    } else if (index_1 == -1) {
      return 1;
    } else if (index_2 == -1) {
      return -1;
    } else {
      return Integer.compare(index_1, index_2);
    }

  }

  public static void saveColumns(Control tableView, String key) {
    try {
      List<String> data = new ArrayList<>();

      if (tableView instanceof TableView) {
        for (TableColumn<?, ?> column : ((TableView<?>) tableView).getColumns()) {
          // Hidden columns are not saved, so on restore they stay hidden and sort after the shown
          // ones.
          if (column.isVisible()) {
            data.add(column.getId());
          }
        }
      } else if (tableView instanceof TreeTableView) {
        for (TreeTableColumn<?, ?> column : ((TreeTableView<?>) tableView).getColumns()) {
          if (column.isVisible()) {
            data.add(column.getId());
          }
        }
      }
      PersonalityConfig.COMPONENT_COLUMNS.put(key, mapper.writeValueAsString(data));
    } catch (JsonProcessingException e) {
      e.printStackTrace();
    }
  }
}
