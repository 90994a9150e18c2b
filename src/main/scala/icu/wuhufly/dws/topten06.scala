/*
 * Ranks products by total units sold and by total sales value from fact_order_detail, then names
 * each top ten from dim_product_info. It writes rows that pair the nth product of one ranking with
 * the nth of the other through WriteUtils.writeToCK.
 */
package icu.wuhufly.dws

import icu.wuhufly.utils.{CreateUtils, LoadUtils, WriteUtils}

object topten06 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    val sc = spark.sparkContext
    LoadUtils.loadAll(spark)

    // Value sums product_cnt times product_price per detail row, so rows of 2 at 5 and 1 at 8 give
    // quantity 3 and price 18; ties get distinct places.
    spark.sql(
      """
        |select *, row_number() over(order by quantity desc) as quantity_seq,
        |  row_number() over(order by price desc) as price_seq
        |from (
        |  select product_id, sum(product_cnt) as quantity, sum(product_cnt * product_price) as price
        |  from (
        |    select product_id, product_cnt, product_price
        |      from fact_order_detail t1
        |  ) t1
        |  group by product_id
        |) t1
        |""".stripMargin).createOrReplaceTempView("temp")

    spark.sql(
      """
        |select t1.product_id, t2.product_name, t1.quantity, t1.quantity_seq
        |  from temp t1
        |  join dim_product_info t2
        |    on t1.product_id = t2.product_id
        |  where t1.quantity_seq <=10
        |""".stripMargin).createOrReplaceTempView("quantity")
    spark.sql(
      """
        |select t1.product_id, t2.product_name, t1.price, t1.price_seq
        |  from temp t1
        |  join dim_product_info t2
        |    on t1.product_id = t2.product_id
        |  where t1.price_seq <=10
        |""".stripMargin).createOrReplaceTempView("price")

    // Joining on equal rank numbers turns each row into one place in both lists, and a place whose
    // product found no name is absent.
    val df = spark.sql(
      """
        |select t1.product_id as topquantityid, t1.product_name as topquantityname,
        |  t1.quantity as topquantity, t2.product_id as toppriceid, t2.product_name as toppricename,
        |  t2.price as topprice, t2.price_seq as sequence
        |  from quantity t1
        |  join price t2
        |   on t1.quantity_seq = t2.price_seq
        |""".stripMargin)
    WriteUtils.writeToCK("topten", df, "sequence")
    sc.stop()
  }
}
