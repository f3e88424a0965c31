/*
 * On submit, fills in missing BOM versions and, for manufacturing BOMs, missing component and
 * co-product entry versions, one BOM after another through the batch. A BOM version is created
 * only when the BOM has none and its master material or its BOM type enables versions. Ids created
 * so far go into a set that is passed to the version helper for later BOMs. When the grouping
 * parameter is on, manufacturing BOMs keep one such set per key. Entry versions and per-org
 * parameter answers are cached across the whole batch. A failure on one BOM becomes an error on
 * that BOM only.
 */
package kd.bd.sbd.opplugin.pdm.mftbom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.utils.BOMVersionUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *提交bom需要设置版本，版本号的最大值需要单据内部实时获取
 */
public class BOMSetVersionValueValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog( BOMSetVersionValueValidator.class );

    @Override
    public void validate() {
        String operate = this.getOperateKey();
        ExtendedDataEntity objs[] = this.getDataEntities();
        // A null or empty batch ends the check before any query runs.
        if ( objs == null || objs.length <= 0 ) {
            return;
        }
        // 提交
        if ( !"submit".equalsIgnoreCase( operate ) ) {
            return;
        }
        // When the grouping parameter is off, this one set is passed for every BOM. Ids created
        // for earlier BOMs are therefore visible to later ones in the batch.
        Set<Long> unVersionIdSet = new HashSet<>( 16 );

        //辅助属性+WBS+BOM类型+替代方案分组中获取最大的版本号
        Map<String, Set<Long>> unVersionIdmap = new HashMap<>( );
        
        // Keyed by master material id for the whole batch, so every entry with that material, in
        // any BOM, gets the same version object.
        Map<Long, DynamicObject> cacheEntryVersionMap = new HashMap<>( 16 );
        // Keyed as orgId plus "_entry" or "_copentry", holding whether that org auto-generates
        // that kind of entry version.
        Map<String, Boolean> cacheDataMap = new HashMap<>( 16 );
        // The parameter is read once per validate call, not once per BOM.
        boolean ishasParam = this.ishasParam();
        for ( ExtendedDataEntity obj : objs ) {
            try {
                DynamicObject bom = obj.getDataEntity();
            	// Missing parts are left out of the key. For example, aux 101, no WBS, type 5 and
            	// newreplaceno 0 give "101&&5&&0&&".
            	StringBuilder keysb=new StringBuilder();
            	if (ishasParam&&"pdm_mftbom".equals(bom.getDataEntityType().getName())) {
					//辅助属性+WBS+BOM类型+替代方案分组中获取最大的版本号
	        		DynamicObject aux = bom.getDynamicObject("auxproperty");
	        		if( aux != null) {
	        			keysb.append(aux.getPkValue());
	        			keysb.append("&&");
	        		}
	            	DynamicObject wbs = bom.getDynamicObject("wbs");
	            	if( wbs != null) {
	            		keysb.append(wbs.getPkValue());
	        			keysb.append("&&");
	            	}
	            	DynamicObject type = bom.getDynamicObject("type");
	            	if( type != null) {
	            		keysb.append(type.getPkValue());
	        			keysb.append("&&");
	            	}
	            	Long replaceid = bom.getLong("newreplaceno");
	            	keysb.append(replaceid);
	        		keysb.append("&&");
	        		// BOMs with the same key share one id set, so ids created earlier for that
	        		// group are passed on to the next BOM in it.
	        		unVersionIdSet=unVersionIdmap.get(keysb.toString());
	        		if (unVersionIdSet==null) {
	        			unVersionIdSet = new HashSet<>( 16 );
					}
				}
                // BOM版本
                this.createBomVersion( obj.getDataEntity(), unVersionIdSet);
                // put版本号
                unVersionIdmap.computeIfAbsent(keysb.toString(), k -> new HashSet<>( 16 )).addAll(unVersionIdSet);
                // 组件分录版本
                this.createBomEntryVersion( obj.getDataEntity(), cacheEntryVersionMap, cacheDataMap, false );
                // 联副产品分录版本
                this.createBomEntryVersion( obj.getDataEntity(), cacheEntryVersionMap, cacheDataMap, true );
            } catch ( Exception e ) {
                // The exception is logged and reported against this BOM, and the loop goes on with
                // the next one.
                log.error( e );
                this.addErrorMessage( obj, e.getMessage() );
            }
        }
    }
    /**
     * 获取系统参数
     * 辅助属性+WBS+BOM类型+替代方案分组中获取最大的版本号
     */
    public boolean ishasParam() {
    	try {
    		// Finds the pdm_paramset row by number. Only a value of exactly "1" turns grouping on;
    		// a missing row or any query error gives false.
    		DynamicObject paramobj = QueryServiceHelper.queryOne("pdm_paramset","id,value", new QFilter[] {
	    		new QFilter("number","=","createbomver-auxwbsreplace")});
			return paramobj!=null&&"1".equals(paramobj.getString("value"));
		} catch (Exception e) {
			log.error(e);
            return false;
		}
    }
    
    /**
     * 是否为工单bom
     * @param bom
     */
    public boolean isEcoBom(DynamicObject bom) {
    	return "pdm_ecobom".equals( bom.getDataEntityType().getName()) ;
    }
    /**
     * 是否为生产bom
     * @param bom
     */
    public boolean isMftBom(DynamicObject bom) {
    	return "pdm_mftbom".equals( bom.getDataEntityType().getName()) ;
    }
    /**
     * BOM类型是否启用bom版本功能
     * @param type
     */
    private boolean isVersionType(DynamicObject type) {
    	String isVersionField = "isversion";
        // When the type was loaded without isversion, it is reloaded from cache by its pk with
        // just that field.
        if ( !type.containsProperty( isVersionField ) ) {
            type = BusinessDataServiceHelper.loadSingleFromCache( type.getPkValue(), type.getDataEntityType().getName(), isVersionField );
        }
        return type.getBoolean(isVersionField);
    }
    /**
     * 获取BOM物料的主物料
     * @param bom
     */
   private DynamicObject getMaterial (DynamicObject bom) {
	   // Uses the masterid object when it is loaded as an object; otherwise the BOM's own material
	   // is returned.
	   DynamicObject material = bom.getDynamicObject( "material" );
       if ( material != null ) {
       	Object masterId = material.get( "masterid" );
           if ( masterId instanceof DynamicObject ) {
               material = ( DynamicObject ) masterId;
           }
       }
       return material;
   }
   /**
    * 获取分录物料的主物料
    * @param material
    */
  private DynamicObject getEntryMaterial (DynamicObject material) {
       // Same rule as getMaterial for an entry material; null passes through.
       if ( material != null ) {
       	Object masterId = material.get( "masterid" );
           if ( masterId instanceof DynamicObject ) {
               material = ( DynamicObject ) masterId;
           }
       }
       return material;
  }
    /**
     * 获取或生成BOM版本
     * 
     * @param dataEntity BOM
     */
    public void createBomVersion( DynamicObject dataEntity, Set<Long> unVersionIdSet) {
        // 为工单bom时，不需要设置版本
        if ( isEcoBom(dataEntity)) {
            return;
        }
        // A BOM with no material gets no version.
        DynamicObject material = getMaterial(dataEntity);
        if ( material == null ) {
            return;
        }
        
        DynamicObject type = dataEntity.getDynamicObject( "type" );
        DynamicObject version = dataEntity.getDynamicObject( "version" );
        // Only a BOM still without a version is handled. The material flag is tested first, so the
        // BOM type is loaded only when the material does not enable versions.
        if ( version == null && (material.getBoolean( "isenablematerialversion" ) || isVersionType(type))) {
            DynamicObject newVersion = BOMVersionUtil.createAndGetBomVersion( dataEntity, true, unVersionIdSet);
            dataEntity.set( "version", newVersion );
            if ( newVersion != null ) {
                // The new id is added to the shared set, so the next BOM using this set passes it
                // to the helper too.
                unVersionIdSet.add((Long)newVersion.getPkValue());
            }
        }
    }

    /**
     * 生成分录物料的版本信息
     * 
     * @param dataEntity BOM
     */
    public void createBomEntryVersion( DynamicObject dataEntity, Map<Long, DynamicObject> cacheEntryVersionMap,
            Map<String, Boolean> cacheDataMap, boolean isCopEntry ) {
    	//仅处理生产BOM
    	if (!isMftBom(dataEntity)) {
			return;
		}
        // 创建组织
        DynamicObject org = dataEntity.getDynamicObject( "createorg" );
        // The create org must be set, since its pk is unboxed into the cache key.
        Long orgId = (Long) org.getPkValue();
        // 获取bomversion参数
        String paramKeys = orgId + ( isCopEntry ? "_copentry" : "_entry" );
        Boolean isSysParamVer = cacheDataMap.get( paramKeys );
        // Only the first BOM of each org and entry kind asks BOMVersionUtil; later ones read the
        // cached answer.
        if ( isSysParamVer == null ) {
            isSysParamVer = isCopEntry ? BOMVersionUtil.isAutoGenCopEntryVersion( orgId )
                    : BOMVersionUtil.isAutoGenEntryVersion( orgId );
            cacheDataMap.put( paramKeys, isSysParamVer );
        }
        // 当系统参数不自动生成分录版本时，直接返回
        if ( !isSysParamVer ) {
            return;
        }
        String versionField = isCopEntry ? "copentryversion" : "entryversion";
        DynamicObject type = dataEntity.getDynamicObject( "type" );
        DynamicObjectCollection entryColl = dataEntity
                .getDynamicObjectCollection( isCopEntry ? "copentry" : "entry" );
        for ( DynamicObject entry : entryColl ) {
            DynamicObject materialMft = entry.getDynamicObject( isCopEntry ? "copentrymaterial" : "entrymaterial"  );
            DynamicObject material = getEntryMaterial(materialMft);
            DynamicObject version = entry.getDynamicObject( versionField );
            // Entries that already have a version, or have no material, keep what they have.
            if ( version != null || material == null ) {
                continue;
            }
            boolean isUnPur=isUnPurchaseMat(materialMft);
            // A null BOM type counts as not versioned, and isVersionType is not called.
            boolean isTypeVer = type != null && isVersionType(type);
            boolean isMatVer = material.getBoolean( "isenablematerialversion" );
            // Co-product entries qualify only when the material enables versions. Component
            // entries also qualify when the BOM type enables versions and isUnPurchaseMat holds.
            if ( ( isCopEntry && ( isMatVer) ) || ( !isCopEntry && ( isMatVer || (isTypeVer&&isUnPur) )) ) {
                // The cache key is the master material pk, not the entry's own material.
                Long matId = (Long) material.getPkValue();
                DynamicObject newVersion = cacheEntryVersionMap.get( matId );
                if ( newVersion == null ) {
                    // The BOM currently being checked is passed to the helper. A null result is
                    // put in the cache but read back as a miss, so the next entry with that
                    // material calls the helper again.
                    newVersion = BOMVersionUtil.createBomEntryVersion( dataEntity, material );
                    cacheEntryVersionMap.put( matId, newVersion );
                }
                entry.set( versionField, newVersion );
            }
        }
    }
    /**	
     * 是否非采购物料
     * @param materialMft
     */
    private boolean isUnPurchaseMat(DynamicObject materialMft) {
		return true;
	}
}
